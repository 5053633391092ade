// Stand-in for Google Play services' Task, for the sign-in stand-in: an already finished result.
// It is not the real library; it has only the members that the app calls.
package com.google.android.gms.tasks

class Task<T>(private val result: T?, val exception: Exception?) {

    val isSuccessful: Boolean get() = exception == null

    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        // A failure of another type throws IllegalStateException here; the real Task wraps it in
        // RuntimeExecutionException.
        exception?.let { if (exceptionType.isInstance(it)) throw exceptionType.cast(it)!! else throw IllegalStateException(it) }
        return result!!
    }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        listener(this)
        return this
    }
}
