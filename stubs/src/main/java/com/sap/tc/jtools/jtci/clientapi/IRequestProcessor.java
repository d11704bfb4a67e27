/*
 * Small working replacement for the code-check framework's request processor interface, which
 * no registry serves (see README.md, "stubs/").
 */
package com.sap.tc.jtools.jtci.clientapi;

import com.sap.tc.jtools.jlint.extension.TestProviderInterface;
import com.sap.tc.jtools.jtci.request.PerformRequest;
import com.sap.tc.jtools.jtci.response.PerformResponse;

public interface IRequestProcessor {

	IResponseHandler getResponseHandler();

	TestProviderInterface getTestProvider();

	void process(PerformRequest aRequest, PerformResponse aResponse);
}
