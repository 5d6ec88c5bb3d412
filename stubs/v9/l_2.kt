// Stand-in for the sign-in SDK's login callback, under its obfuscated name.
package v9

interface l_2 {
    fun a(errorCode: Int, errorDesc: String)
    fun b(httpStatus: Int, responseBody: String)
    fun onSuccess()
}
