import java.nio.file.Files;
import java.nio.file.Path;

// Reads the diagram JSON named by the first argument and writes the deck named by the second.
public class Export {
	public static void main(String[] args) throws Exception {
		// Expects the JSON path and the output path; either missing throws.
		String json = Files.readString(Path.of(args[0]));
		ixdatra.ArchiToPowerPoint.exportDeck(json, args[1]);
	}
}
