package com.selvovia.messenger.utils.misc;

/**
 * Wrapper class adding the possibility of returning a value via parameter passing
 * (in addition to the normal return value).
 */
public class OutValue<T> {
	/**
	 * Public and mutable: the callee assigns it and the caller reads it afterwards. It is null
	 * after the no-argument constructor.
	 */
	public T value;
	
	public OutValue() { }
	
	public OutValue(T value) {
		this.value = value;
	}
}
