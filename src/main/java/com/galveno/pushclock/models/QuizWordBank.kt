package com.galveno.pushclock.models

import kotlinx.serialization.Serializable

/** Top-level shape of a per-language JSON word bank under res/raw/. */
@Serializable
internal data class QuizWordBank(val language: String, val words: List<QuizWord>)
