/*
 * Serves every POST under /batch by splitting the form body into the known operation fields and
 * the job's PARAMETER=VALUE pairs, then answering under the object lock with an execution id, a
 * negative BatchExecutionStatus code, a status report or an instance listing, always with HTTP
 * 200. Each start or restart launches the job as a child process with merged output. A daemon
 * thread per execution reads that output, then sets STOPPED, COMPLETED or FAILED from the stop
 * request and the exit code. Instance and execution ids come from one counter, so an instance id
 * never equals an execution id.
 */
package stubs;

import com.rensatec.elara.batch.domain.BatchExecutionStatus;
import com.rensatec.elara.batch.domain.JobStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the batch server that LanzadorBatch.sh talks to, not the real one. Jobs are the
 * executables of a jobs folder, run with their PARAMETER=VALUE pairs as arguments; every start is
 * a new job instance and every run of it an execution. Usage: BatchServerStub [port] [jobsFolder].
 */
public final class BatchServerStub {

	private static final Set<String> FORM_FIELDS = Set.of("jobOperation", "jobTransaction", "jobExecutionId",
			"jobExecution", "jobExecutionName", "jobNumberInstances");

	private final File jobsFolder;
	private final AtomicLong ids = new AtomicLong();
	private final List<Instance> instances = new ArrayList<>();
	private final Map<Long, Execution> executions = new ConcurrentHashMap<>();
	private HttpServer server;

	public BatchServerStub(File jobsFolder) {
		this.jobsFolder = jobsFolder;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File jobs = new File(args.length > 1 ? args[1] : "stubs/jobs");
		new BatchServerStub(jobs).start(port);
		System.out.println("Batch server stand-in on http://localhost:" + port + "/batch, jobs in " + jobs);
	}

	/** Serves every URL under /batch on localhost; the form fields tell the operations apart. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/batch", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<>();
		List<String> params = new ArrayList<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (FORM_FIELDS.contains(key)) {
				form.put(key, URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			} else if (!pair.isEmpty()) {
				params.add(pair);
			}
		}
		String answer;
		synchronized (this) {
			answer = answer(form, params);
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(Map<String, String> form, List<String> params) {
		if (form.containsKey("jobExecution")) {
			Execution execution = executions.get(Long.valueOf(form.get("jobExecution")));
			return execution == null ? code(BatchExecutionStatus.JOB_GENERAL_EXCEPTION) : execution.report();
		}
		String operation = String.valueOf(form.get("jobOperation"));
		switch (operation) {
		case "start":
			return start(form.get("jobTransaction"), params);
		case "stop":
			return stop(executions.get(Long.valueOf(form.get("jobExecutionId"))));
		case "restart":
			return restart(executions.get(Long.valueOf(form.get("jobExecutionId"))));
		case "list":
			return list(form.get("jobExecutionName"), Integer.parseInt(form.get("jobNumberInstances")));
		default:
			return code(BatchExecutionStatus.JOB_PARAMETERS_INVALID_EXCEPTION);
		}
	}

	private String start(String job, List<String> params) {
		File executable = new File(jobsFolder, String.valueOf(job));
		if (!executable.canExecute()) {
			return code(BatchExecutionStatus.NO_SUCH_JOB_EXCEPTION);
		}
		for (String param : params) {
			if (param.indexOf('=') < 1) {
				return code(BatchExecutionStatus.JOB_PARAMETERS_INVALID_EXCEPTION);
			}
		}
		for (Execution execution : executions.values()) {
			if (execution.isRunning() && execution.instance.job.equals(job) && execution.instance.params.equals(params)) {
				return code(BatchExecutionStatus.JOB_EXECUTION_ALREADY_RUNING_EXCEPTION);
			}
		}
		Instance instance = new Instance(ids.incrementAndGet(), job, params);
		instances.add(instance);
		return run(instance);
	}

	private String stop(Execution execution) {
		if (execution == null || !execution.isRunning()) {
			return code(BatchExecutionStatus.JOB_GENERAL_EXCEPTION);
		}
		execution.status = JobStatus.STOPPING;
		execution.process.descendants().forEach(ProcessHandle::destroy);
		execution.process.destroy();
		return String.valueOf(execution.id);
	}

	private String restart(Execution execution) {
		if (execution == null || execution.status != JobStatus.STOPPED && execution.status != JobStatus.FAILED) {
			return code(BatchExecutionStatus.JOB_GENERAL_EXCEPTION);
		}
		return run(execution.instance);
	}

	/** The last instances first, each with its executions in the order they ran. */
	private String list(String job, int count) {
		StringBuilder reply = new StringBuilder();
		for (int i = instances.size() - 1; i >= 0 && count > 0; i--) {
			Instance instance = instances.get(i);
			if (instance.job.equals(job)) {
				count--;
				reply.append("jobInstanceId=").append(instance.id);
				for (Execution execution : instance.executions) {
					reply.append("jobExecutionInstanceId=").append(execution.id).append("jobExecutionSummary=")
							.append(execution.status).append(' ').append(String.join(" ", instance.params));
				}
			}
		}
		return reply.length() == 0 ? "jobInstanceId=NoJobExecutions" : reply.toString();
	}

	private String run(Instance instance) {
		List<String> command = new ArrayList<>();
		command.add(new File(jobsFolder, instance.job).getAbsolutePath());
		command.addAll(instance.params);
		Execution execution = new Execution(ids.incrementAndGet(), instance);
		try {
			execution.process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (IOException e) {
			return code(BatchExecutionStatus.JOB_GENERAL_EXCEPTION);
		}
		instance.executions.add(execution);
		executions.put(execution.id, execution);
		Thread reader = new Thread(execution::follow);
		reader.setDaemon(true);
		reader.start();
		return String.valueOf(execution.id);
	}

	private static String code(BatchExecutionStatus status) {
		return String.valueOf(status.getCode());
	}

	private static final class Instance {
		final long id;
		final String job;
		final List<String> params;
		final List<Execution> executions = new ArrayList<>();

		Instance(long id, String job, List<String> params) {
			this.id = id;
			this.job = job;
			this.params = params;
		}
	}

	private static final class Execution {
		final long id;
		final Instance instance;
		final List<String> messages = new ArrayList<>();
		Process process;
		volatile JobStatus status = JobStatus.STARTED;

		Execution(long id, Instance instance) {
			this.id = id;
			this.instance = instance;
		}

		boolean isRunning() {
			return status == JobStatus.STARTED || status == JobStatus.STOPPING;
		}

		/** Collects the job's output as its messages, then records how it ended. */
		void follow() {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = out.readLine()) != null) {
					synchronized (messages) {
						messages.add(line);
					}
				}
			} catch (IOException e) {
				messages.add("Error reading the job output: " + e.getMessage());
			}
			try {
				int exit = process.waitFor();
				status = status == JobStatus.STOPPING ? JobStatus.STOPPED : exit == 0 ? JobStatus.COMPLETED : JobStatus.FAILED;
			} catch (InterruptedException e) {
				status = JobStatus.UNKNOWN;
				Thread.currentThread().interrupt();
			}
		}

		/** The status code, then the job's messages once it has ended. */
		String report() {
			StringBuilder reply = new StringBuilder().append(status.getCode());
			if (!isRunning()) {
				synchronized (messages) {
					messages.forEach(message -> reply.append("::").append(message));
				}
			}
			return reply.toString();
		}
	}
}
