/*
 * Reaches only wdDoInit, getTitle and Api.VERSION, so other members of InternalDemoView stay
 * unreached.
 */
package com.acme.demo;

import com.acme.demo.api.Api;
import com.acme.demo.wdp.InternalDemoView;

public class Main {
	public static void main(String[] aArgs) {
		InternalDemoView lView = new InternalDemoView();
		lView.wdDoInit();
		System.out.println(lView.getTitle() + " " + Api.VERSION); //$NON-NLS-1$
	}
}
