package stubs;

import com.rensatec.elara.support.provisioning.store.Transaction;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example transaction KTXN0001-01-ES, a plug-in of the transaction server: it greets the input
 * name, counts the files that came with the request and their bytes, and sends each file back in
 * upper case.
 */
public class GreetingTransaction implements Transaction {

	@Override
	public String getName() {
		return "KTXN0001-01-ES";
	}

	@Override
	public List<String> getInputFields() {
		return Arrays.asList("name");
	}

	@Override
	public List<String> getOutputFields() {
		return Arrays.asList("greeting", "fileCount", "fileBytes");
	}

	@Override
	public Map<String, Object> execute(Map<String, Object> input, Map<String, byte[]> files, Map<String, byte[]> outputFiles) {
		Map<String, Object> output = new LinkedHashMap<>();
		output.put("greeting", "Hello " + input.get("name"));
		output.put("fileCount", files.size());
		output.put("fileBytes", files.values().stream().mapToInt(file -> file.length).sum());
		files.forEach((name, file) -> outputFiles.put(name,
				new String(file, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8)));
		return output;
	}
}
