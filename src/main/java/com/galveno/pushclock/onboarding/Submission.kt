package com.galveno.pushclock.onboarding

/** States of a submission request. */
enum class Submission { Idle, Submitting, Found, Recorded, NotFound, Error }
