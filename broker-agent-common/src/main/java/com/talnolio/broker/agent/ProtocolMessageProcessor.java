/*
 * Queues JSON text from the broker onto one daemon thread, decodes each into the Message class its
 * type field names, and passes the result to the registered handlers in turn. start must run
 * before addMessage, or messages are dropped with a warning; close stops the thread, and a later
 * start makes a new one. A message that fails to decode, or a handler that throws a
 * RuntimeException, is logged and does not stop the others.
 */
package com.talnolio.broker.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnolio.broker.protocol.MessageType;
import com.talnolio.broker.protocol.message.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes the JSON messages from the broker on a thread of its own, off the network thread, and
 * hands each message to every handler in the order they were added.
 */
public class ProtocolMessageProcessor implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ProtocolMessageProcessor.class);

    private static final Gson GSON = new Gson();

    /**
     * Copy-on-write, so handlers can be added while the processing thread iterates over the list.
     */
    private final List<DefaultMessageHandler> handlers = new CopyOnWriteArrayList<>();

    private ExecutorService executor;

    /**
     * Decodes a message to the class of the type it carries.
     */
    public static Message decode(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        // valueOf throws IllegalArgumentException for a name not in MessageType, and a missing
        // type field fails with a NullPointerException; both are RuntimeExceptions, which process
        // catches and logs.
        MessageType type = MessageType.valueOf(object.get("type").getAsString());
        return GSON.fromJson(object, type.getMessageClass());
    }

    public void addHandler(DefaultMessageHandler handler) {
        handlers.add(handler);
    }

    /**
     * Starts the processing thread, unless it runs already.
     */
    public synchronized void start() {
        if (executor == null || executor.isShutdown()) {
            // One thread keeps messages in arrival order; the daemon flag lets the JVM exit while
            // it waits.
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "broker-message-processor");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public synchronized void addMessage(String json) {
        if (executor == null || executor.isShutdown()) {
            log.warn("Message processor is not running, dropping message: {}", json);
            return;
        }
        executor.execute(() -> process(json));
    }

    private void process(String json) {
        Message message;
        try {
            message = decode(json);
        } catch (RuntimeException e) {
            log.error("Cannot decode message: {}", json, e);
            return;
        }
        for (DefaultMessageHandler handler : handlers) {
            try {
                handler.onMessage(message);
            } catch (RuntimeException e) {
                log.error("Error handling message {}", json, e);
            }
        }
    }

    public void onConnected() {
        log.debug("Processing messages of a new broker connection");
    }

    public void onDisconnected() {
        log.debug("Broker connection closed");
    }

    @Override
    public synchronized void close() {
        if (executor != null) {
            // Messages already queued still run; addMessage drops any that come after this.
            executor.shutdown();
        }
    }
}
