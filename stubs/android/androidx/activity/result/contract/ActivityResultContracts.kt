/*
 * Stand-in for androidx.activity.result.contract: the contract type and RequestPermission, which
 * ComponentActivity turns into Activity.requestPermissions.
 */
package androidx.activity.result.contract

abstract class ActivityResultContract<I, O>

object ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>()
}
