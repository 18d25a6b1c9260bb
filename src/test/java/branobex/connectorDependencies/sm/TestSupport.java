package branobex.connectorDependencies.sm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/** What the tests share: key files, and wrappers for the stand-in agent. */
final class TestSupport {

	private TestSupport() {
	}

	/** A key file of count keys, the same keys for the same name. */
	static String keyFile(Path dir, String name, int count) throws Exception {
		Random random = new Random(name.hashCode());
		StringBuilder text = new StringBuilder(String.format("%04d%n", count));
		for (int i = 0; i < count; i++) {
			text.append(String.format("%016X%n", random.nextLong()));
		}
		return Files.writeString(dir.resolve(name), text).toString();
	}
}
