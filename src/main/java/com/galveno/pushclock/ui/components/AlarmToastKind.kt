/*
 * Names five alarm events: created, updated, deleted, enabled and disabled.
 */
package com.galveno.pushclock.ui.components

enum class AlarmToastKind { Created, Updated, Deleted, Enabled, Disabled }
