// Stands in for the async signals server (GLVBelveriaApiClient long poll on
// /asyncSignals?source=android&asyncssotoken=<token>&t=<time>): each poll waits for the next
// signal queued for the token's user and answers {"asyncMessage": AsyncSignal}; after a quiet
// period it answers a "debug" keep-alive signal. POST /asyncSignals (to_user_id, type_signal,
// data1_signal, data2_signal) queues a signal, as the other services do on events.
package stubserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Signals {

    /** How long a poll waits before the keep-alive answer. */
    static long pollMillis = 25000;

    private final Store db;
    private final Map<Integer, BlockingQueue<Map<String, Object>>> queues = new ConcurrentHashMap<>();
    private volatile boolean closed = false;

    Signals(StubServer srv) {
        this.db = srv.store;
    }

    private BlockingQueue<Map<String, Object>> queue(int user) {
        return queues.computeIfAbsent(user, k -> new LinkedBlockingQueue<>());
    }

    /** Queues a signal for a user (AsyncSignal.TYPE_SIGNAL_* as type). */
    public void push(int toUser, String type, String data1, String data2) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("to_user_id", toUser);
        s.put("date_signal", System.currentTimeMillis());
        s.put("data1_signal", data1);
        s.put("data2_signal", data2);
        s.put("type_signal", type);
        queue(toUser).add(s);
    }

    void closeAll() {
        closed = true;
        for (BlockingQueue<Map<String, Object>> q : queues.values()) q.add(new LinkedHashMap<>());
    }

    void handle(StubServer.Req req) throws IOException {
        if (req.isPost()) {
            Integer to = req.intParam("to_user_id");
            if (to == null) throw StubServer.ApiError.bad("Missing to_user_id");
            push(to, req.param("type_signal", "other"), req.param("data1_signal"), req.param("data2_signal"));
            req.sendData(new LinkedHashMap<>());
            return;
        }
        String token = req.param("asyncssotoken");
        Integer user = token == null ? null : db.tokens.get(token);
        if (user == null) throw StubServer.ApiError.denied("Invalid async token");
        Map<String, Object> signal;
        try {
            signal = closed ? null : queue(user).poll(pollMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            signal = null;
        }
        if (signal == null || signal.isEmpty()) {
            signal = new LinkedHashMap<>();
            signal.put("to_user_id", user);
            signal.put("date_signal", System.currentTimeMillis());
            signal.put("data1_signal", "keepalive");
            signal.put("type_signal", "debug");
        }
        req.ex.getResponseHeaders().add("Set-Cookie", "ASYNCSESSION=" + user + "; Path=/");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("asyncMessage", signal);
        req.sendData(d);
    }
}
