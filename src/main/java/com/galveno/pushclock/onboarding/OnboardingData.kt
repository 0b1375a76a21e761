package com.galveno.pushclock.onboarding

import com.galveno.pushclock.R

/**
 * Fixed content for the onboarding flow. As a Kotlin object it is created once, on first access,
 * so the steps list is built a single time and the same list is returned on every read. The
 * lottieRes values refer to files in res/raw through their generated R ids, so renaming or
 * deleting brain, target or sunrise there breaks compilation here.
 */
object OnboardingData {
    /**
     * The list holds 34 steps, and each one carries a string key, passed as id. No two keys in the list are the same, so a new step needs a key that is not
     * already used. Three texts contain the token [goal_time]: the realistic_target title, the
     * first_alarm description and the commitment description. That token spells out the
     * id of the goal_time TimePicker, and that step comes before all three in the list.
     * Renaming that key, or moving one of those steps ahead of it, leaves the token pointing at a
     * step that has not appeared yet. Options are plain display strings, listed in the order
     * written, for example six age ranges running from 13-17 to 55+.
     */
    val steps: List<OnboardingStep> =
        listOf(
// Asking questions
            OnboardingStep.Question(
                id = "morning_person",
                text = "Do you feel like a morning person?",
                options = listOf("Yes", "Not yet"),
            ),
            OnboardingStep.Question(
                id = "age_range",
                text = "What's your age range?",
                options = listOf("13-17", "18-24", "25-34", "35-44", "45-54", "55+"),
            ),
            OnboardingStep.Question(
                id = "gender",
                text = "What best describes you?",
                options = listOf("Male", "Female", "Other"),
            ),
            OnboardingStep.Question(
                id = "biggest_obstacle",
                text = "What is your biggest obstacle to getting out of bed?",
                options = listOf("I scroll on my phone", "I hit snooze repeatedly", "I sleep through my alarms", "None of the above"),
            ),
            OnboardingStep.Question(
                id = "when_alarm_rings_immediate_thought",
                text = "What is your first thought when your alarm goes off?",
                options = listOf("I'm up!", "I'll get up after the next alarm", "Just 5 more minutes...", "Why did I set this?"),
            ),
            OnboardingStep.Graph(
                "snoozing_graph",
                "PushClock prevents you from snoozing",
                "Every time you hit snooze, your brain starts a new sleep cycle it can't finish. That's why you feel worse, not better.",
            ),
            OnboardingStep.Question(
                id = "how_many_alarms",
                text = "How many alarms do you usually set?",
                options = listOf("Just one", "2 or 3", "4 or more"),
            ),
            OnboardingStep.Question(
                id = "trust_yourself_after_first_alarm",
                text = "Would you trust yourself to wake up with one alarm?",
                options = listOf("Yes, always", "Sometimes, it's a gamble", "No, never"),
            ),
            OnboardingStep.Question(
                id = "do_you_ever_turn_off_alarm_and_go_back_to_sleep",
                text = "Do you ever turn off your alarm and go back to sleep?",
                options =
                    listOf("Yes, it happens often", "Sometimes", "No, but worry I might", "No, never"),
            ),
            OnboardingStep.OneAlarm(
                "set_only_one_alarm",
                "One Alarm. One Mission. You're up.",
            ),
            OnboardingStep.Question(
                id = "how_do_you_usually_feel_at_night",
                text = "How do you feel when setting your alarm at night?",
                options = listOf("Motivated and ready", "Anxious about sleep", "Defeated, I know I'll snooze", "Neutral"),
            ),
            OnboardingStep.Question(
                id = "how_do_you_feel_after_waking_up",
                text = "How do you usually feel after waking up?",
                options = listOf("Ready to go", "Still sleepy", "Anxious or stressed", "None of the above"),
            ),
            OnboardingStep.Question(
                id = "how_long_to_feel_fully_awake",
                text = "How long until you feel fully awake?",
                options = listOf("Instantly", "10-15 minutes", "30 minutes or more"),
            ),
            OnboardingStep.Info(
                "discipline_graphic",
                "It's not a discipline problem",
                "You aren't lazy. You are fighting biology. When the alarm rings, your brain's prefrontal cortex (the self-control part) is offline. This sleep inertia makes snoozing feel like the only decision.",
                lottieRes = R.raw.brain,
            ),
            OnboardingStep.TimePicker(
                id = "usual_wake_up_time",
                text = "What time do you usually wake up?",
            ),
            OnboardingStep.TimePicker(
                id = "goal_time",
                text = "What time do you want to be up by?",
            ),
            OnboardingStep.Info(
                id = "realistic_target",
                text = "Waking up at [goal_time] is your target.",
                subtitle = "90% of users say that they wake up on time after using PushClock",
                lottieRes = R.raw.target,
            ),
            OnboardingStep.Quote(
                "quote",
                "Early to bed and early to rise makes a man healthy, wealthy, and wise.",
                "— Benjamin Franklin",
            ),
            OnboardingStep.TimeLosing(
                "time_losing",
                "PushClock gives you back the mornings you'd lose to snoozing.",
            ),
            OnboardingStep.Info(
                id = "build_plan_graphic",
                text = "Let's create your first alarm!",
                subtitle = "We will now calibrate PushClock to your physical ability and sleep depth.",
                lottieRes = R.raw.sunrise,
            ),
// Asking the user to set an alarm
            OnboardingStep.TimePicker(
                "first_alarm",
                text = "You set a goal. Now set the alarm.",
                subtitle = "Earlier, you identified [goal_time] as your ideal wake up time. Let's set your first alarm for this time.",
            ),
            OnboardingStep.DayPicker(
                "repeat_days",
                "Which days should your alarm repeat?",
                "Select at least one day",
            ),
// Showing dismiss methods showcase
            OnboardingStep.MethodsShowcase(
                id = "dismiss_methods_showcase",
                text = "Choose your mission",
                subtitle = "This is what you'll do when your alarm goes off. Pick something that gets you out of bed.",
            ),
            OnboardingStep.MissionRationale("mission_rationale"),
// Letting the user choose the sound
            OnboardingStep.SoundPicker(
                id = "sound_picker",
                text = "Pick your alarm sound",
                subtitle = "You can change this anytime.",
            ),
// Letting the user choose if the alarm sound keeps playing during the mission
            OnboardingStep.Question(
                id = "mission_sound",
                text = "Keep alarm playing during mission?",
                subtitle = "Some people like the urgency. Others prefer silence while they complete the mission.",
                options = listOf("Yes", "No"),
            ),
// Using referral stats
            OnboardingStep.Question(
                id = "hear_about_us",
                text = "Where did you hear about us?",
                options = listOf("TikTok", "Instagram", "YouTube", "Facebook", "Play Store", "Other"),
            ),
            OnboardingStep.Referral(
                id = "referral_code",
                text = "Enter referral code (optional)",
                subtitle = "You can skip this step",
            ),
            OnboardingStep.BarComparison(
                "get_out_of_bed_faster",
                "Get out of bed 5x faster with PushClock vs on your own",
            ),
// Rating
            OnboardingStep.Rating(
                id = "rating",
                text = "250,000+ people are choosing to wake up on time",
            ),
            OnboardingStep.Notification(
                id = "notifications",
                text = "Allow notifications so your alarm can wake you",
                subtitle = "Your alarm rings and shows its mission through a notification. Without this permission, your alarm can't appear when it goes off.",
            ),
// Commitment step
            OnboardingStep.Commitment(
                id = "commitment",
                text = "Sign your commitment",
                subtitle = "Promise yourself that you will wake up tomorrow at [goal_time], when your alarm goes off.",
            ),
// Setting the plan
            OnboardingStep.Setup(
                id = "setup_progress",
                text = "We're setting everything\nup for you",
            ),
            OnboardingStep.MorningPlan(
                id = "morning_plan",
                text = "Your Morning Plan",
                buttonText = "Begin",
            ),
        )
}
