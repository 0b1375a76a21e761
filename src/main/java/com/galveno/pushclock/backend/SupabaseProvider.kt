package com.galveno.pushclock.backend

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.Json

/**
 * The one Supabase client. The URL and anon key are settings (system properties
 * `pushclock.supabaseUrl` / `pushclock.supabaseAnonKey`, as BuildConfig would carry them from
 * local.properties); a blank URL leaves [client] null and every "backend unavailable" path runs.
 */
object SupabaseProvider {
    val SUPABASE_URL: String get() = System.getProperty("pushclock.supabaseUrl", "")
    val SUPABASE_ANON_KEY: String get() = System.getProperty("pushclock.supabaseAnonKey", "")

    val client: SupabaseClient? by lazy {
        if (SUPABASE_URL.isBlank()) return@lazy null
        createSupabaseClient(SUPABASE_URL, SUPABASE_ANON_KEY) {
            // Rows are selected with `*` and decoded into classes that name only some columns.
            defaultSerializer = KotlinXSerializer(Json { ignoreUnknownKeys = true })
            install(Auth)
            install(Postgrest)
            install(Storage)
            install(Realtime)
            install(Functions)
        }
    }
}
