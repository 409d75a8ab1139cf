/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher: starts the request it was
 * registered for.
 */
package androidx.activity.result

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
