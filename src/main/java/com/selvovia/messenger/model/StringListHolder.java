/*
 * Fixes ListHolder's value type to String and adds no members of its own.
 */
package com.selvovia.messenger.model;

public class StringListHolder extends ListHolder<String> {}
