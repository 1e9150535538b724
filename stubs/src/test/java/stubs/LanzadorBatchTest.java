/*
 * Before the tests, starts BatchServerStub on a free localhost port with the jobs folder relative
 * to the working directory. It also writes a copy of the launcher's sample loader.properties into
 * a temporary ENTORNO tree, with that port and a temporary log file in place of the sample's. Each
 * call runs LanzadorBatch.sh with ENTORNO set: launch waits and keeps the exit status and merged
 * output, while start returns the process for jobs that keep running. runningExecution finds the
 * id of such a job by listing up to 50 times, 200 ms apart. The polling test instead feeds
 * LoaderUtils.waitForFinish a queue of canned answers directly.
 */
package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rensatec.elara.LoaderUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the batch launcher through launcher/LanzadorBatch.sh, as a user does, against the batch
 * server stand-in on localhost.
 */
public class LanzadorBatchTest {

	private static BatchServerStub server;
	private static Path entorno;

	@BeforeClass
	public static void startServer() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new BatchServerStub(new File("jobs"));
		server.start(port);
		entorno = Files.createTempDirectory("entorno");
		Path config = entorno.resolve("qwpj/online/cfg/entorno/loader.properties");
		Files.createDirectories(config.getParent());
		String sample = Files.readString(Path.of("../launcher/entorno/qwpj/online/cfg/entorno/loader.properties"));
		Files.writeString(config, sample.replace("8090", String.valueOf(port))
				.replace("/tmp/lanzadorBatch.log", entorno.resolve("launcher.log").toString()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void startRunsTheJobAndExitsWithItsStatus() throws Exception {
		Result result = launch("myjob", "a=1");
		assertEquals(0, result.exit);
		assertTrue(result.output, result.output.contains("param a=1"));
		assertEquals(0, launch("start", "myjob", "b=2").exit);
		assertTrue(Files.readString(entorno.resolve("launcher.log")).contains("myjob finished with status 0"));
	}

	@Test
	public void stopEndsARunningExecution() throws Exception {
		Process running = start("myjob", "seconds=30", "case=stop");
		String id = runningExecution("case=stop");
		assertEquals(0, launch("stop", id).exit);
		assertEquals(4, running.waitFor());
	}

	@Test
	public void restartRunsAStoppedExecutionAgainInItsInstance() throws Exception {
		Process running = start("myjob", "seconds=2", "case=restart");
		String id = runningExecution("case=restart");
		assertEquals(0, launch("stop", id).exit);
		running.waitFor();
		assertEquals(0, launch("restart", id).exit);
		String list = launch("list", "myjob", "1").output;
		assertTrue(list, list.contains("Job execution ID:" + id + "\n\t Job summary:STOPPED"));
		assertTrue(list, list.contains("Job summary:COMPLETED seconds=2 case=restart"));
	}

	@Test
	public void listPrintsTheLastInstancesWithTheirExecutions() throws Exception {
		launch("myjob", "case=list1");
		launch("myjob", "case=list2");
		Result result = launch("list", "myjob", "2");
		assertEquals(1, result.exit);
		assertTrue(result.output, result.output.indexOf("COMPLETED case=list2") < result.output.indexOf("COMPLETED case=list1"));
		assertEquals(2, result.output.split("Job Executions for Job instance ID").length - 1);
	}

	@Test
	public void errorsAreReportedOnTheConsoleWithTheirExitStatus() throws Exception {
		assertEquals(5, launch("myjob", "status=3").exit);
		Result unknown = launch("nojob", "a=1");
		assertEquals(255, unknown.exit);
		assertTrue(unknown.output.contains(";;nojob;ERROR;GENERIC ERROR, CHECK THE TRACES OF THE JOB EXECUTION"));
		Result invalid = launch("myjob", "novalue");
		assertEquals(253, invalid.exit);
		assertTrue(invalid.output.contains("INVALID INPUT PARAMETERS"));
		Result noJob = launch("start");
		assertEquals(187, noJob.exit);
		assertTrue(noJob.output.contains("Call signature: LanzadorBatch.sh"));
		Result notRunning = launch("stop", "999999");
		assertEquals(5, notRunning.exit);
		assertTrue(notRunning.output.contains(";999999;;ERROR;THE ID OF THE RUNNING JOB WAS NOT FOUND"));
		Result neverRun = launch("list", "neverrun", "2");
		assertTrue(neverRun.output.contains("NO EXECUTION HAS BEEN RECOVERED FOR THIS ID"));
	}

	@Test
	public void theSameJobWithTheSameParametersCannotRunTwice() throws Exception {
		Process running = start("myjob", "seconds=30", "case=twice");
		String id = runningExecution("case=twice");
		Result twice = launch("myjob", "seconds=30", "case=twice");
		assertEquals(254, twice.exit);
		assertTrue(twice.output.contains("THE JOB IS ALREADY EXECUTING WITH THE SAME PARAMETERS"));
		launch("stop", id);
		running.waitFor();
	}

	@Test
	public void pollingReadsTheStatusOfRetriedAndEmptyAnswers() throws Exception {
		// 404 makes the launcher retry the status request; an empty answer counts as STARTING.
		Deque<String> answers = new ArrayDeque<>(List.of("404", "0::done", "", "0"));
		HttpServer status = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		status.createContext("/status", exchange -> {
			String answer = answers.poll();
			exchange.sendResponseHeaders(answer.equals("404") ? 404 : 200, 0);
			exchange.getResponseBody().write(answer.getBytes());
			exchange.close();
		});
		status.start();
		Properties retries = new Properties();
		retries.setProperty("numberOfTries", "3");
		retries.setProperty("sleep404", "10");
		retries.setProperty("timeToWaitAfter404", "5000");
		String url = "http://localhost:" + status.getAddress().getPort() + "/status";
		try {
			assertEquals(0, LoaderUtils.waitForFinish(url, 1, 10, 5000, false, false, retries));
			assertEquals(0, LoaderUtils.waitForFinish(url, 1, 10, 5000, false, false, retries));
		} finally {
			status.stop(0);
		}
	}

	/** The id of the running execution whose parameters end with the given one. */
	private static String runningExecution(String param) throws Exception {
		Pattern pattern = Pattern.compile("Job execution ID:(\\d+)\\s+Job summary:STARTED [^\\n]*" + param);
		for (int i = 0; i < 50; i++) {
			Matcher matcher = pattern.matcher(launch("list", "myjob", "5").output);
			if (matcher.find()) {
				return matcher.group(1);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no running execution with " + param);
	}

	private static Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList("../launcher/LanzadorBatch.sh"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("ENTORNO", entorno.toString());
		return builder.start();
	}

	private static Result launch(String... args) throws Exception {
		Process process = start(args);
		String output = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), output);
	}

	private static final class Result {
		final int exit;
		final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}
	}
}
