/*
 * Subclasses MMFRuntime without adding any members, so all behaviour comes from MMFRuntime.
 */
package com.dalnovio.superloteria;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {
}
