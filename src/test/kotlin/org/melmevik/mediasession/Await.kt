package org.melmevik.mediasession

import org.junit.jupiter.api.Assertions.fail

/** Polls [value] until it gives non-null, failing after [seconds]. */
fun <T> await(seconds: Int = 15, value: () -> T?): T {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < deadline) {
        value()?.let { return it }
        Thread.sleep(50)
    }
    return fail("nothing after $seconds s")
}
