/*
 * Prints a whole-number percentage on one console line, rewritten after each carriage return, but
 * only when increase moves that percentage up; main demonstrates 100 steps of 50 ms.
 */
package com.dorritro.cashless.performance;

public class ProgressBar {

	private int total;

	private int current = 0;

	private int previousPercentage;

	public ProgressBar( int total ) {
		this.total = total;
		previousPercentage = 0;
	}

	public void increase() {
		current++;
		// With total 3, the first call prints 33% and the third prints 100%.
		int percentage = (int)((double)current/ (double)total * 100);
		if ( percentage > previousPercentage) {
			System.out.print(""+percentage+"%");
			System.out.print("\r");
			previousPercentage = percentage;
		}
	}
 
	
	public static void main( String ... args ) throws Exception {
		ProgressBar pb = new ProgressBar(100);
		for ( int i = 0; i < 100; i++ ) {
			pb.increase();
			Thread.sleep(50);
		}
	}
}
