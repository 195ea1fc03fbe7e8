/*
 * Declares an empty class whose instances hold no state or behavior.
 */
package com.dorritro.cashless.balancechecker;

public class Resource {

	public Resource() {

	}
}
