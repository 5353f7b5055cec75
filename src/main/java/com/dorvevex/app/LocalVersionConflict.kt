/*
 * Signals a version conflict with no message; IllegalStateException handlers catch it.
 */
package com.dorvevex.app

class LocalVersionConflict : IllegalStateException()
