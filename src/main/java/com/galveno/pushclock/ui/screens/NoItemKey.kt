/*
 * Key function that returns null for every item it is given.
 */
package com.galveno.pushclock.ui.screens

private object NoItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?) = null
}
