package com.galveno.pushclock.models

import kotlinx.serialization.Serializable

/** A single term (source language) with its translation. `emoji` is optional in the data file. */
@Serializable
data class QuizWord(val term: String, val translation: String, val emoji: String? = null)
