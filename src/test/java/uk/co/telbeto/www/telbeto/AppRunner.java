package uk.co.telbeto.www.telbeto;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Runs every test: HttpClient comes from aws-java-sdk's copy rather than android-all's, and one
 * stand-in server (stubs/) serves the whole run on the ports the pom sets.
 */
public class AppRunner extends RobolectricTestRunner {
	private static StandInServer server;

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	public static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = new StandInServer(Integer.getInteger("stub.port"), Integer.getInteger("stub.storePort"));
			server.start();
		}
		return server;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("standin.")
				.doNotAcquireClass(AppRunner.class.getName()).build();
	}
}
