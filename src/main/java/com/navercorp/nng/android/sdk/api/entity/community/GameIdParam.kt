/*
 * Carries one game id; as a data class, equal ids compare equal.
 */
package com.navercorp.nng.android.sdk.api.entity.community

data class GameIdParam(val gameId: String)
