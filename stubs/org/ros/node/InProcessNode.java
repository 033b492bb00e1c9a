/* Stand-in for rosjava's node implementation: a small in-process replacement written for this project. */

package org.ros.node;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ros.exception.RemoteException;
import org.ros.exception.ServiceNotFoundException;
import org.ros.internal.message.MessageFactory;
import org.ros.message.MessageListener;
import org.ros.message.Time;
import org.ros.namespace.GraphName;
import org.ros.node.service.ServiceClient;
import org.ros.node.service.ServiceResponseBuilder;
import org.ros.node.service.ServiceResponseListener;
import org.ros.node.service.ServiceServer;
import org.ros.node.topic.Publisher;
import org.ros.node.topic.Subscriber;

/**
 * A node of an in-process graph. Every node has one delivery thread, so it receives messages in publish order;
 * service requests are answered on threads of a shared pool.
 */
final class InProcessNode implements ConnectedNode {
    private static final ExecutorService SERVICE_THREADS = Executors.newCachedThreadPool(daemon("service call"));

    private final Graph graph;
    private final GraphName name;
    final NodeMain nodeMain;
    private final LocalNodeMainExecutor executor;
    private final ExecutorService delivery;
    private final List<Endpoint> endpoints = new ArrayList<>();
    private final AtomicBoolean alive = new AtomicBoolean(true);

    InProcessNode(URI masterUri, GraphName name, NodeMain nodeMain, LocalNodeMainExecutor executor) {
        // In this stub the master URI is never contacted: nodes whose master URIs share host and
        // port share one in-memory Graph, unlike rosjava, which registers each node with a master
        // over XML-RPC.
        this.graph = Graph.of(masterUri);
        this.name = name;
        this.nodeMain = nodeMain;
        this.executor = executor;
        this.delivery = Executors.newSingleThreadExecutor(daemon(name + " delivery"));
    }

    private static ThreadFactory daemon(String threadName) {
        return runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        };
    }

    @Override
    public void shutdown() {
        executor.end(this);
    }

    /** Ends the publishers, subscribers and servers; true only for the first call. */
    boolean close() {
        if (!alive.getAndSet(false)) {
            return false;
        }
        List<Endpoint> open;
        synchronized (endpoints) {
            open = new ArrayList<>(endpoints);
            endpoints.clear();
        }
        for (Endpoint endpoint : open) {
            endpoint.shutdown();
        }
        delivery.shutdown();
        return true;
    }

    private <E extends Endpoint> E register(E endpoint) {
        synchronized (endpoints) {
            if (alive.get()) {
                endpoints.add(endpoint);
                endpoint.open();
                return endpoint;
            }
        }
        return endpoint; // a node already ended makes dead endpoints
    }

    @Override
    public <T> Publisher<T> newPublisher(String topic, String messageType) {
        return newPublisher(GraphName.of(topic), messageType);
    }

    @Override
    public <T> Publisher<T> newPublisher(GraphName topic, String messageType) {
        return register(new PublisherImpl<T>(topic.toGlobal(), messageType));
    }

    @Override
    public <T> Subscriber<T> newSubscriber(String topic, String messageType) {
        return newSubscriber(GraphName.of(topic), messageType);
    }

    @Override
    public <T> Subscriber<T> newSubscriber(GraphName topic, String messageType) {
        return register(new SubscriberImpl<T>(topic.toGlobal(), messageType));
    }

    @Override
    public <T, S> ServiceClient<T, S> newServiceClient(String serviceName, String serviceType)
            throws ServiceNotFoundException {
        GraphName service = GraphName.of(serviceName).toGlobal();
        if (graph.server(service) == null) {
            throw new ServiceNotFoundException("No such service " + service + " of type " + serviceType);
        }
        return new ClientImpl<>(service, serviceType);
    }

    @Override
    public <T, S> ServiceServer<T, S> newServiceServer(String serviceName, String serviceType,
            ServiceResponseBuilder<T, S> builder) {
        return register(new ServerImpl<>(GraphName.of(serviceName).toGlobal(), serviceType, builder));
    }

    @Override
    public Time getCurrentTime() {
        return graph.now();
    }

    /** Something a node owns and ends with it. */
    private abstract static class Endpoint {
        final AtomicBoolean open = new AtomicBoolean();

        void open() {
            open.set(true);
        }

        public void shutdown() {
            open.set(false);
        }
    }

    private final class PublisherImpl<T> extends Endpoint implements Publisher<T> {
        private final GraphName topic;
        private final String type;

        PublisherImpl(GraphName topic, String type) {
            this.topic = topic;
            this.type = type;
        }

        @Override
        public void publish(T message) {
            if (open.get()) {
                for (SubscriberImpl<?> subscriber : graph.subscribers(topic)) {
                    if (subscriber.type.equals(type)) {
                        subscriber.enqueue(MessageFactory.copy(message));
                    }
                }
            }
        }

        @Override
        public T newMessage() {
            return MessageFactory.newMessage(type);
        }
    }

    private final class SubscriberImpl<T> extends Endpoint implements Subscriber<T> {
        private final GraphName topic;
        private final String type;
        private final List<MessageListener<T>> listeners = new CopyOnWriteArrayList<>();

        SubscriberImpl(GraphName topic, String type) {
            this.topic = topic;
            this.type = type;
        }

        @Override
        void open() {
            super.open();
            graph.add(topic, this);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            graph.remove(topic, this);
        }

        @SuppressWarnings("unchecked")
        void enqueue(Object message) {
            try {
                delivery.execute(() -> {
                    if (open.get()) {
                        for (MessageListener<T> listener : listeners) {
                            try {
                                listener.onNewMessage((T) message);
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // the receiving node has just ended
            }
        }

        @Override
        public void addMessageListener(MessageListener<T> listener) {
            listeners.add(listener);
        }
    }

    private final class ServerImpl<T, S> extends Endpoint implements ServiceServer<T, S> {
        private final GraphName service;
        private final String type;
        private final ServiceResponseBuilder<T, S> builder;

        ServerImpl(GraphName service, String type, ServiceResponseBuilder<T, S> builder) {
            this.service = service;
            this.type = type;
            this.builder = builder;
        }

        @Override
        void open() {
            super.open();
            graph.setServer(service, this);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            graph.removeServer(service, this);
        }

        /** Runs the builder on a fresh response; returns the response, or throws what the builder threw. */
        @SuppressWarnings("unchecked")
        Object answer(Object request) {
            S response = MessageFactory.newServiceResponse(type);
            builder.build((T) request, response);
            return response;
        }
    }

    private final class ClientImpl<T, S> implements ServiceClient<T, S> {
        private final GraphName service;
        private final String type;

        ClientImpl(GraphName service, String type) {
            this.service = service;
            this.type = type;
        }

        @Override
        public T newMessage() {
            return MessageFactory.newServiceRequest(type);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void call(T request, ServiceResponseListener<S> listener) {
            Object copy = MessageFactory.copy(request);
            SERVICE_THREADS.execute(() -> {
                // In this stub the server is looked up anew on each call, so a server registered
                // later under the same name answers it; a rosjava client instead connects to the
                // server it found when it was created.
                ServerImpl<?, ?> server = graph.server(service);
                Object response;
                try {
                    if (server == null || !server.type.equals(type)) {
                        throw new IllegalStateException("No server of type " + type + " for service " + service);
                    }
                    response = MessageFactory.copy(server.answer(copy));
                } catch (RuntimeException e) {
                    listener.onFailure(new RemoteException(e.getMessage() != null ? e.getMessage() : e.toString()));
                    return;
                }
                listener.onSuccess((S) response);
            });
        }
    }

    /** The topics and services of the nodes whose master URIs share host and port. */
    private static final class Graph {
        private static final Map<String, Graph> GRAPHS = new HashMap<>();

        private final Map<GraphName, List<SubscriberImpl<?>>> topics = new HashMap<>();
        private final Map<GraphName, ServerImpl<?, ?>> servers = new HashMap<>();
        private long lastNanos;

        static synchronized Graph of(URI masterUri) {
            String key = String.valueOf(masterUri.getHost()).toLowerCase() + ":" + masterUri.getPort();
            return GRAPHS.computeIfAbsent(key, k -> new Graph());
        }

        synchronized void add(GraphName topic, SubscriberImpl<?> subscriber) {
            topics.computeIfAbsent(topic, t -> new ArrayList<>()).add(subscriber);
        }

        synchronized void remove(GraphName topic, SubscriberImpl<?> subscriber) {
            List<SubscriberImpl<?>> list = topics.get(topic);
            if (list != null) {
                list.remove(subscriber);
            }
        }

        synchronized List<SubscriberImpl<?>> subscribers(GraphName topic) {
            List<SubscriberImpl<?>> list = topics.get(topic);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }

        /** A new server of a name replaces the old one, as a ROS master does. */
        synchronized void setServer(GraphName service, ServerImpl<?, ?> server) {
            servers.put(service, server);
        }

        synchronized void removeServer(GraphName service, ServerImpl<?, ?> server) {
            servers.remove(service, server);
        }

        synchronized ServerImpl<?, ?> server(GraphName service) {
            return servers.get(service);
        }

        /** Wall-clock time, one nanosecond past the last answer when the clock has not moved on. */
        synchronized Time now() {
            // Unlike rosjava's wall-time provider, which can give the same time twice, this stub
            // makes each answer at least one nanosecond past the last, e.g. two calls at the same
            // clock millisecond 5000 give 5:000000000 and then 5:000000001.
            lastNanos = Math.max(System.currentTimeMillis() * 1_000_000L, lastNanos + 1);
            return new Time((int) (lastNanos / 1_000_000_000L), (int) (lastNanos % 1_000_000_000L));
        }
    }
}
