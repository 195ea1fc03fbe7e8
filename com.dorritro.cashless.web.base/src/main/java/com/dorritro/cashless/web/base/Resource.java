/*
 * Public class with only a no-argument constructor and no state.
 */
package com.dorritro.cashless.web.base;

public class Resource {
	
	public Resource() {}

}
