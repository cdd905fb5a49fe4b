/*
 * Stand-in for the vendor's push server, xmpp.sampleco.example:5222, which can't be had.
 * A small XMPP server on loopback for the Smack 3.2.1 client as XmppManager drives it (SASL and
 * compression off): in-band registration (jabber:iq:register), non-SASL login (jabber:iq:auth),
 * an empty roster, and the SDK's own IQs (registration, locationupdate, devicestatistics,
 * notificationstatistics). push() sends a notification IQ to the logged-in devices of a cp id.
 * It keeps what it received for runs and tests to read. The host name reaches it through the
 * hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package pushserver;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private final int requestedPort;
    private ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
    private int counter = 0;

    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private final Set<String> cpIds = new HashSet<String>();
    private final Map<String, Map<String, String>> userKeys = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> cpAccounts = new HashMap<String, Set<String>>();
    private final List<String> locationUpdates = new ArrayList<String>();
    private final List<String> requestIds = new ArrayList<String>();
    private final List<String> deviceStatistics = new ArrayList<String>();
    private final List<String> notificationStatistics = new ArrayList<String>();
    private final List<String> acks = new ArrayList<String>();

    public PushServer(int port) {
        this.requestedPort = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread acceptor = new Thread("PushServer-accept") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Session session = new Session(serverSocket.accept());
                        sessions.add(session);
                        session.start();
                    }
                } catch (IOException e) {
                    // server socket closed by stop()
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // Ignore
        }
        for (Session session : sessions) {
            session.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void addCpId(String cpId) {
        cpIds.add(cpId);
    }

    public synchronized String getUserKey(String cpId, String deviceId) {
        Map<String, String> keys = userKeys.get(cpId);
        return keys == null ? null : keys.get(deviceId);
    }

    public synchronized Map<String, String> getUserKeys(String cpId) {
        Map<String, String> keys = userKeys.get(cpId);
        return keys == null ? new HashMap<String, String>() : new HashMap<String, String>(keys);
    }

    public synchronized List<String> getAccounts() {
        return new ArrayList<String>(accounts.keySet());
    }

    public synchronized List<String> getLocationUpdates() {
        return new ArrayList<String>(locationUpdates);
    }

    public synchronized List<String> getRequestIds() {
        return new ArrayList<String>(requestIds);
    }

    public synchronized List<String> getDeviceStatistics() {
        return new ArrayList<String>(deviceStatistics);
    }

    public synchronized List<String> getNotificationStatistics() {
        return new ArrayList<String>(notificationStatistics);
    }

    public synchronized List<String> getAcks() {
        return new ArrayList<String>(acks);
    }

    /** Sends the message XML, as text, to each logged-in session whose account registered for cpId. */
    public int push(String cpId, String messageXml) {
        int sent = 0;
        for (Session session : sessions) {
            String user = session.user;
            boolean registered;
            synchronized (this) {
                registered = user != null && cpAccounts.containsKey(cpId) && cpAccounts.get(cpId).contains(user);
            }
            if (registered) {
                String child = "<notification xmlns=\"ralnevan:iq:notification\"><messageContent>"
                        + escape(messageXml) + "</messageContent></notification>";
                if (session.send("<iq type=\"set\" id=\"push-" + nextCount() + "\" from=\"" + escape(session.domain)
                        + "\" to=\"" + escape(session.jid) + "\">" + child + "</iq>")) {
                    sent++;
                }
            }
        }
        return sent;
    }

    private synchronized int nextCount() {
        return ++counter;
    }

    static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** One parsed element: name, namespace, attributes, child elements and text. */
    static class Element {
        String name, ns;
        Map<String, String> attrs = new HashMap<String, String>();
        List<Element> children = new ArrayList<Element>();
        StringBuilder text = new StringBuilder();

        String text(String child) {
            for (Element kid : children) {
                if (kid.name.equals(child)) return kid.text.toString();
            }
            return null;
        }

        static Element read(XmlPullParser p) throws Exception {
            Element e = new Element();
            e.name = p.getName();
            e.ns = p.getNamespace();
            for (int i = 0; i < p.getAttributeCount(); i++) {
                e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
            }
            while (true) {
                int ev = p.next();
                if (ev == XmlPullParser.START_TAG) e.children.add(read(p));
                else if (ev == XmlPullParser.TEXT) e.text.append(p.getText());
                else if (ev == XmlPullParser.END_TAG) return e;
                else if (ev == XmlPullParser.END_DOCUMENT) throw new IOException("stream ended in a stanza");
            }
        }
    }

    /** One client connection, read on its own thread. */
    class Session extends Thread {
        final Socket socket;
        Writer out;
        String domain = "xmpp.sampleco.example";
        volatile String user;
        volatile String jid;

        Session(Socket socket) {
            super("PushServer-session");
            this.socket = socket;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                XmlPullParser p = new KXmlParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                while (true) {
                    int ev = p.next();
                    if (ev == XmlPullParser.END_TAG || ev == XmlPullParser.END_DOCUMENT) break;
                    if (ev != XmlPullParser.START_TAG) continue;
                    if (p.getDepth() == 1) {
                        String to = p.getAttributeValue(null, "to");
                        if (to != null) domain = to;
                        // No stream features are offered, so a client gets no TLS, SASL or
                        // resource binding here.
                        send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\""
                                + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"" + UUID.randomUUID()
                                + "\" from=\"" + escape(domain) + "\" version=\"1.0\"><stream:features/>");
                    } else {
                        Element stanza = Element.read(p);
                        // Presence and message stanzas are dropped unanswered, where an XMPP
                        // server would handle presence and route messages.
                        if ("iq".equals(stanza.name)) handleIq(stanza);
                    }
                }
            } catch (Exception e) {
                // connection dropped or broken XML: end the session
            }
            close();
        }

        synchronized boolean send(String xml) {
            try {
                out.write(xml);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            sessions.remove(this);
            if (!socket.isClosed() && out != null) send("</stream:stream>");
            try {
                socket.close();
            } catch (IOException e) {
                // Ignore
            }
        }

        void reply(Element iq, String type, String childXml) {
            String from = iq.attrs.get("to") != null ? iq.attrs.get("to") : domain;
            String to = iq.attrs.get("from") != null ? iq.attrs.get("from") : jid;
            send("<iq type=\"" + type + "\" id=\"" + escape(iq.attrs.get("id")) + "\" from=\"" + escape(from) + "\""
                    + (to != null ? " to=\"" + escape(to) + "\"" : "") + ">" + childXml + "</iq>");
        }

        void error(Element iq, int code, String type, String condition) {
            reply(iq, "error", "<error code=\"" + code + "\" type=\"" + type + "\"><" + condition
                    + " xmlns=\"" + STANZAS + "\"/></error>");
        }

        void handleIq(Element iq) {
            String type = iq.attrs.get("type");
            Element q = iq.children.isEmpty() ? null : iq.children.get(0);
            String ns = q == null ? "" : q.ns;
            // Results and errors are never routed on to another address; only notification acks
            // are kept.
            if ("result".equals(type) || "error".equals(type)) {
                if ("ralnevan:iq:notification".equals(ns) && q.text("notificationId") != null) {
                    synchronized (PushServer.this) {
                        acks.add(q.text("notificationId"));
                    }
                }
                return;
            }
            boolean set = "set".equals(type);
            if (user == null && !"jabber:iq:register".equals(ns) && !"jabber:iq:auth".equals(ns)) {
                error(iq, 401, "auth", "not-authorized");
            } else if ("jabber:iq:register".equals(ns) && set) {
                String name = q.text("username");
                boolean taken;
                synchronized (PushServer.this) {
                    taken = name == null || accounts.containsKey(name);
                    // A missing password is stored as null, and that account can then never log
                    // in; XMPP servers refuse such a registration.
                    if (!taken) accounts.put(name, q.text("password"));
                }
                if (taken) error(iq, 409, "cancel", "conflict");
                else reply(iq, "result", "");
            } else if ("jabber:iq:auth".equals(ns) && !set) {
                reply(iq, "result", "<query xmlns=\"jabber:iq:auth\"><username>" + escape(q.text("username"))
                        + "</username><password/><resource/></query>");
            } else if ("jabber:iq:auth".equals(ns)) {
                String name = q.text("username");
                String password = q.text("password");
                boolean ok;
                synchronized (PushServer.this) {
                    ok = name != null && password != null && password.equals(accounts.get(name));
                }
                if (ok) {
                    // A missing resource gives a jid ending in /null, where XEP-0078 servers
                    // refuse the login with not-acceptable.
                    jid = name + "@" + domain + "/" + q.text("resource");
                    user = name;
                    reply(iq, "result", "");
                } else {
                    error(iq, 401, "auth", "not-authorized");
                }
            } else if ("jabber:iq:roster".equals(ns) && !set) {
                // A roster set falls through to feature-not-implemented, where an XMPP server
                // would store the item.
                reply(iq, "result", "<query xmlns=\"jabber:iq:roster\"/>");
            } else if ("ralnevan:iq:registration".equals(ns)) {
                String cpId = q.text("cpId");
                boolean known;
                synchronized (PushServer.this) {
                    known = cpIds.contains(cpId);
                    if (known) {
                        if (!userKeys.containsKey(cpId)) {
                            userKeys.put(cpId, new HashMap<String, String>());
                            cpAccounts.put(cpId, new HashSet<String>());
                        }
                        userKeys.get(cpId).put(q.text("deviceId"), q.text("userKey"));
                        cpAccounts.get(cpId).add(user);
                    }
                }
                reply(iq, "result", "<registration xmlns=\"ralnevan:iq:registration\"><registrationSuccesful>"
                        + known + "</registrationSuccesful><errorCode>" + (known ? 0 : 2003)
                        + "</errorCode><errorMessage>" + (known ? "" : "Unknown cp id " + escape(cpId))
                        + "</errorMessage></registration>");
            } else if ("ralnevan:iq:locationupdate".equals(ns)) {
                String requestId = UUID.randomUUID().toString();
                synchronized (PushServer.this) {
                    locationUpdates.add(q.text("locationData"));
                    requestIds.add(requestId);
                }
                reply(iq, "result", "<locationupdate xmlns=\"ralnevan:iq:locationupdate\"><response>"
                        + requestId + "</response></locationupdate>");
            } else if ("ralnevan:iq:devicestatistics".equals(ns)) {
                synchronized (PushServer.this) {
                    deviceStatistics.add(q.text.toString());
                }
                reply(iq, "result", "<devicestatistics xmlns=\"ralnevan:iq:devicestatistics\"/>");
            } else if ("ralnevan:iq:notificationstatistics".equals(ns)) {
                String requestId = UUID.randomUUID().toString();
                synchronized (PushServer.this) {
                    notificationStatistics.add(q.text.toString());
                    requestIds.add(requestId);
                }
                reply(iq, "result", "<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\"><response>"
                        + requestId + "</response></notificationstatistics>");
            } else {
                error(iq, 501, "cancel", "feature-not-implemented");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(5222);
        for (String cpId : args) server.addCpId(cpId);
        server.start();
        System.out.println("Push server stand-in on 127.0.0.1:" + server.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
