/*
 * Defines a private, empty configuration lambda for an RPC request builder; applying it changes
 * nothing.
 */
package com.galveno.pushclock.squads

import io.github.jan.supabase.postgrest.query.request.RpcRequestBuilder

private val PreviewInviteRpcBuilder: RpcRequestBuilder.() -> Unit = {
}
