package com.acme.demo.wdp;

/** Stands for a generated controller: only what Main reaches stays. */
public class InternalDemoView {
	private String mTitle;
	protected int mUnusedCounter;

	public void wdDoInit() {
		mTitle = "Demo"; //$NON-NLS-1$
	}

	public String getTitle() {
		return mTitle;
	}

	public void wdDoExit() {
		mUnusedCounter++;
	}
}
