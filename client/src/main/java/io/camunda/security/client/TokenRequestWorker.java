package io.camunda.security.client;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends exactly one token POST at a time on its own daemon thread: a second token request is
 * refused while the first is still running.
 *
 * <p>The wait for a caller is bounded by an absolute deadline. When the deadline passes, the
 * worker disconnects the connection and keeps the slot reserved until the running request returns
 * on its own. On closing it cancels queued requests and disconnects the running one.
 */
final class TokenRequestWorker implements AutoCloseable {
  /** Maximum size of a token response body in bytes. */
  static final int MAX_RESPONSE_BYTES = 64 * 1024;

  private final OidcClientCredentialsConfiguration config;
  private final TokenSender sender;
  private final ThreadPoolExecutor executor;
  /**
   * Set by send() and cleared only by the worker thread when the request returns, so a timed-out
   * caller cannot free the slot while the old request still runs.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * The connection of the request in flight, kept so that close() can disconnect it from another
   * thread.
   */
  private final AtomicReference<RequestConnection> current = new AtomicReference<>();

  TokenRequestWorker(final OidcClientCredentialsConfiguration config, final TokenSender sender) {
    this(config, sender, newExecutor(config.clientId()));
  }

  TokenRequestWorker(
      final OidcClientCredentialsConfiguration config,
      final TokenSender sender,
      final ThreadPoolExecutor executor) {
    this.config = config;
    this.sender = sender;
    this.executor = executor;
  }

  // a single daemon thread named after the client, which ends itself when idle
  private static ThreadPoolExecutor newExecutor(final String clientId) {
    // The queue is unbounded, but the busy flag allows at most one task to be queued or running.
    final var executor =
        new ThreadPoolExecutor(
            1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); // NOSONAR
    executor.setThreadFactory(
        task -> {
          final var thread = new Thread(task, "csl-token-request-" + clientId);
          thread.setDaemon(true);
          return thread;
        });
    // After 60 idle seconds the thread ends; the next submit starts a new one.
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  /** Sends the request or throws within the remaining budget; at most one request runs at a time. */
  HTTPResponse send(final HTTPRequest request, final long deadline) throws IOException {
    // A concurrent caller fails at once instead of queueing behind the running request.
    if (!busy.compareAndSet(false, true)) {
      throw noResponse("the previous token request is still running", null);
    }

    // No task was submitted yet, so the caller must free the slot itself.
    if (remaining(deadline) <= 0) {
      busy.set(false);
      throw timedOut();
    }

    final var connection = new RequestConnection();
    // Published before submitting, so close() can abandon a request that is still queued.
    current.set(connection);
    final Future<HTTPResponse> result;
    try {
      result = executor.submit(() -> sendAndRelease(request, connection));
    } catch (final RuntimeException e) {
      current.set(null);
      busy.set(false);
      throw e;
    }

    try {
      // A budget that has already run out makes get() time out at once unless the task is done.
      return result.get(remaining(deadline), TimeUnit.NANOSECONDS);
    } catch (final TimeoutException e) {
      // Disconnecting makes the worker's blocking read fail; busy stays set until that worker
      // returns.
      connection.abandon();
      throw timedOut();
    } catch (final InterruptedException e) {
      // Restores the interrupt flag that get() cleared.
      Thread.currentThread().interrupt();
      connection.abandon();
      throw noResponse("the caller was interrupted", e);
    } catch (final CancellationException e) {
      // shutdownNow cancels queued tasks; only a closed provider can get here
      throw noResponse("the provider is closed", e);
    } catch (final ExecutionException e) {
      throw failureFrom(e.getCause());
    }
  }

  private IOException failureFrom(final Throwable cause) {
    // a connection forced closed through close() may throw like any broken socket; a local close
    // must show up as the clear message, not as a network error
    if (isClosed()) {
      return noResponse("the provider is closed", cause);
    }

    if (cause instanceof ResponseTooLargeException) {
      // The worker's exception carries the real HTTP status, not -1.
      return failed("the response is larger than 64 KiB", ((ResponseTooLargeException) cause).status, null);
    }
    return rethrow(cause);
  }

  // the worker thread frees the slot itself, so it stays reserved until the request has returned,
  // even when the caller stopped waiting
  private HTTPResponse sendAndRelease(final HTTPRequest request, final RequestConnection connection)
      throws IOException {
    try {
      return sender.send(request, connection);
    } finally {
      // Cleared before busy is released; in the other order a new send() could publish its
      // connection and then lose it here. compareAndSet clears only this request's own connection.
      current.compareAndSet(connection, null);
      busy.set(false);
    }
  }

  private TokenRequestException timedOut() {
    return noResponse("it did not finish within " + config.requestTimeout(), null);
  }

  TokenRequestException noResponse(final String reason, final Throwable cause) {
    return failed(reason, -1, cause);
  }

  private TokenRequestException failed(final String reason, final int status, final Throwable cause) {
    return new TokenRequestException(
        String.format(
            "Token request for client '%s' to %s failed: %s",
            config.clientId(), config.redactedTokenUri(), reason),
        status,
        null,
        null,
        cause);
  }

  private static IOException rethrow(final Throwable cause) {
    if (cause instanceof IOException) {
      return (IOException) cause;
    }
    if (cause instanceof RuntimeException) {
      throw (RuntimeException) cause;
    }
    if (cause instanceof Error) {
      throw (Error) cause;
    }
    return new IOException(cause);
  }

  static long remaining(final long deadline) {
    // deadline is a System.nanoTime() value; the difference stays correct across nanoTime
    // overflow.
    return deadline - System.nanoTime();
  }

  @Override
  public void close() {
    // interrupt the worker thread, cancel a queued request's future, disconnect the caller's
    // connection: nothing keeps the provider from closing
    for (final var queued : executor.shutdownNow()) {
      if (queued instanceof Future<?>) {
        ((Future<?>) queued).cancel(false);
      }
    }
    // A running request is unblocked by disconnecting its socket, since an interrupt does not stop
    // blocking socket I/O.
    final RequestConnection running = current.get();
    if (running != null) {
      running.abandon();
    }
  }

  boolean isClosed() {
    return executor.isShutdown();
  }

  // opens a fresh connection for the request and reads at most MAX_RESPONSE_BYTES of its body
  static HTTPResponse sendOverConnection(final HTTPRequest request, final RequestConnection connection)
      throws IOException {
    final HttpURLConnection conn = request.toHttpURLConnection();
    // Published before any read, so abandon() after this point disconnects a live connection.
    if (!connection.publish(conn)) {
      // abandoned (close or timeout) while this task was still queued: the caller no longer waits
      throw new IOException("The caller no longer waits for this token request");
    }

    InputStream stream;
    int status;
    try {
      // HttpURLConnection throws from getInputStream for 4xx/5xx responses; the status and error
      // stream are read in the catch instead.
      stream = conn.getInputStream();
      status = conn.getResponseCode();
    } catch (final IOException e) {
      status = conn.getResponseCode();
      // -1 means no valid HTTP status line was received.
      if (status == -1) {
        throw e; // no HTTP response at all
      }
      // May be null, which readBody turns into an empty body.
      stream = conn.getErrorStream();
    }

    String body;
    try {
      body = readBody(stream);
    } catch (final ResponseTooLargeException e) {
      // stop reading an oversized response
      conn.disconnect();
      // LimitedInputStream does not know the status, so the exception is rebuilt with it.
      throw new ResponseTooLargeException(status);
    }

    final var response = new HTTPResponse(status);
    response.setStatusMessage(conn.getResponseMessage());
    copyHeaders(conn, response);
    // An empty body leaves the response without a body.
    if (!body.isEmpty()) {
      response.setBody(body);
    }

    return response;
  }

  private static String readBody(final InputStream stream) throws IOException {
    if (stream == null) {
      return "";
    }

    final var body = new StringBuilder();
    try (var reader =
        new BufferedReader(
            new InputStreamReader(new LimitedInputStream(stream), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Line endings become the platform separator, and a final separator is always appended.
        body.append(line).append(System.lineSeparator());
      }
    }

    return body.toString();
  }

  private static void copyHeaders(final HttpURLConnection conn, final HTTPResponse response) {
    for (final var header : conn.getHeaderFields().entrySet()) {
      final var values = header.getValue();
      // the JDK reports the status line ("HTTP/1.1 200 OK") under the null key: skip it and
      // headers without a value
      if (header.getKey() != null && values != null && !values.isEmpty() && values.get(0) != null) {
        response.setHeader(header.getKey(), values.toArray(new String[0]));
      }
    }
  }

  /** Sends one request and publishes the opened connection through {@code connection}. */
  @FunctionalInterface
  interface TokenSender {
    HTTPResponse send(HTTPRequest request, RequestConnection connection) throws IOException;
  }

  /** The connection of one token request, which the caller can abandon to disconnect it. */
  static final class RequestConnection {
    /**
     * Both fields are guarded by this object's monitor.
     */
    private HttpURLConnection connection;
    private boolean abandoned;

    /** Called by the worker thread with the connection it opened; {@code false} if abandoned. */
    boolean publish(final HttpURLConnection opened) {
      synchronized (this) {
        if (!abandoned) {
          connection = opened;
          return true;
        }
      }
      // Disconnected outside the lock. Whichever runs first, publish or abandon, the connection is
      // disconnected exactly once.
      opened.disconnect();
      return false;
    }

    void abandon() {
      final HttpURLConnection opened;
      synchronized (this) {
        abandoned = true;
        opened = connection;
      }
      if (opened != null) {
        opened.disconnect();
      }
    }
  }

  /** Thrown when a response body exceeds {@link #MAX_RESPONSE_BYTES}; carries the HTTP status. */
  private static final class ResponseTooLargeException extends IOException {
    private static final long serialVersionUID = 1L;
    private final int status;

    ResponseTooLargeException(final int status) {
      super("The token response is larger than " + MAX_RESPONSE_BYTES + " bytes");
      this.status = status;
    }
  }

  private static final class LimitedInputStream extends FilterInputStream {
    private long count;

    LimitedInputStream(final InputStream in) {
      super(in);
    }

    @Override
    public int read() throws IOException {
      final int value = super.read();
      if (value != -1) {
        count(1);
      }
      return value;
    }

    @Override
    public int read(final byte[] buffer, final int offset, final int length) throws IOException {
      final int read = super.read(buffer, offset, length);
      // End of stream (-1) and empty reads add nothing.
      if (read > 0) {
        count(read);
      }
      return read;
    }

    @Override
    public long skip(final long n) throws IOException {
      final long skipped = super.skip(n);
      if (skipped > 0) {
        count(skipped);
      }
      return skipped;
    }

    @Override
    public boolean markSupported() {
      // marking is not supported, so every byte passes the counter exactly once
      return false;
    }

    private void count(final long bytes) throws ResponseTooLargeException {
      count += bytes;
      // Limit 65,536 bytes: a read that brings the total to 65,537 fails, even though part of that
      // chunk was already delivered.
      if (count > MAX_RESPONSE_BYTES) {
        throw new ResponseTooLargeException(-1);
      }
    }
  }
}
