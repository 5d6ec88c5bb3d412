// Stand-in for the sign-in SDK's login state, under its obfuscated name.
package v9

enum class h_2 {
    OK, NEED_LOGIN, NEED_INIT
}
