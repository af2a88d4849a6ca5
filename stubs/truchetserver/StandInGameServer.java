/*
 * Stand-in for the game's server: a plain replacement, not the real server's rules, so that the app's
 * own online code runs here. It answers the config host (POST /truchetserver.xml), the login
 * (POST /login) and socket.io on 127.0.0.1 port 80; stubs/hosts points the code's host names at it.
 * It keeps players, games and chat; it moves no turn on and judges no match, so tests play those
 * through send().
 */
package truchetserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.DataListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInGameServer {

    /** The stand-in's deck, in Shape.createFromArrays's format: node i is [up, right, down, left]. */
    public static final String[] DECK = {
        "[[null,1,null,null],[null,null,null,0]]",
        "[[null,null,1,null],[0,null,2,null],[1,null,null,null]]",
        "[[null,null,1,null],[0,2,null,null],[null,null,null,1]]",
        "[[null,1,null,null],[null,2,null,0],[null,3,null,1],[null,null,null,2]]",
        "[[null,null,1,null],[0,null,2,null],[1,3,null,null],[null,null,null,2]]",
        "[[null,null,1,null],[0,null,2,null],[1,null,null,3],[null,2,null,null]]",
        "[[null,1,null,null],[null,2,3,0],[null,null,null,1],[1,null,null,null]]",
        "[[null,1,null,null],[null,null,2,0],[1,3,null,null],[null,null,null,2]]",
    };

    private static final ObjectMapper JSON = new ObjectMapper();

    /** The config host's answer: the server's URL. */
    public volatile String configReply = "http://game-server.example";

    private final SocketIOServer server;
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, SocketIOClient> clients = new HashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private int lastGameId = 0;

    private static class Game {
        final int id;
        final List<String> tokens = new ArrayList<>();
        final List<String> deck = new ArrayList<>(Arrays.asList(DECK));
        final boolean[][] board = new boolean[7][7];
        String state = "open";

        Game(int id) {
            this.id = id;
            Collections.shuffle(deck);
            for (int x = 0; x < 7; x++) {
                for (int y = 0; y < 7; y++) {
                    board[x][y] = (x + y) % 2 == 0;
                }
            }
        }
    }

    public StandInGameServer() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(80);
        config.getSocketConfig().setReuseAddress(true);
        // Long polling only: a packet sent while the client moves to a websocket can be lost.
        config.setTransports(Transport.POLLING);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(AUTHORIZE_HANDLER, "plainHttp", new PlainHttp());
            }
        });
        server.addConnectListener(client -> {
            synchronized (this) {
                clients.put(token(client), client);
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (this) {
                clients.remove(token(client), client);
            }
        });
        on("games list", (client, data) -> client.sendEvent("games list", (Object) rows()));
        on("create game", (client, data) -> {
            Game game = new Game(++lastGameId);
            game.tokens.add(token(client));
            games.put(game.id, game);
            sendList();
        });
        on("join game", (client, data) -> {
            Game game = games.get(data.get("gameid"));
            if (game != null && !game.tokens.contains(token(client))) {
                game.tokens.add(token(client));
            }
            sendList();
        });
        on("leave game", (client, data) -> {
            Game game = games.get(data.get("gameid"));
            if (game != null) {
                game.tokens.remove(token(client));
            }
            sendList();
        });
        on("chat send", (client, data) -> send("chat msg", map("who", names.get(token(client)), "msg", data.get("msg"))));
        on("change name", (client, data) -> {
            names.replace(token(client), (String) data.get("oldName"), (String) data.get("newName"));
            sendList();
        });
        on("start game", (client, data) -> {
            Game game = games.get(data.get("gameid"));
            game.state = "playing";
            client.sendEvent("game starting", map("board", game.board, "players", players(game), "state", game.state,
                    "cards", deal(game, 3)));
        });
        on("move request", (client, data) -> {
            Game game = games.get(data.get("gameid"));
            int x = (Integer) data.get("x");
            int y = (Integer) data.get("y");
            game.board[x][y] = !game.board[x][y];
            int next = (game.tokens.indexOf(token(client)) + 1) % game.tokens.size();
            List<String> scores = new ArrayList<>();
            for (String name : players(game)) {
                scores.add(name + ": 0");
            }
            for (String token : game.tokens) {
                SocketIOClient player = clients.get(token);
                if (player != null) {
                    player.sendEvent("twist piece", map("x", x, "y", y));
                    player.sendEvent("game state", map("turn", next, "cardsleft", game.deck.size(), "scores", scores,
                            "board", game.board));
                }
            }
        });
        on("request cards", (client, data) -> {
            Game game = games.get(data.get("gameid"));
            client.sendEvent("deal cards", map("cards", deal(game, 1), "gameid", game.id));
        });
    }

    private interface Handler {
        void handle(SocketIOClient client, Map<String, Object> data) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) throws Exception {
                synchronized (StandInGameServer.this) {
                    handler.handle(client, (Map<String, Object>) data);
                }
            }
        });
    }

    private static String token(SocketIOClient client) {
        return client.getHandshakeData().getSingleUrlParam("token");
    }

    /** An event's data: keys and values in turn. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private List<String> players(Game game) {
        List<String> players = new ArrayList<>();
        for (String token : game.tokens) {
            players.add(names.get(token));
        }
        return players;
    }

    private List<Object> deal(Game game, int count) throws Exception {
        List<Object> cards = new ArrayList<>();
        for (int i = 0; i < count && !game.deck.isEmpty(); i++) {
            cards.add(JSON.readValue(game.deck.remove(0), List.class));
        }
        return cards;
    }

    private List<List<Object>> rows() {
        List<List<Object>> rows = new ArrayList<>();
        for (Game game : games.values()) {
            rows.add(Arrays.asList(game.id, String.join(",", players(game)), game.state));
        }
        return rows;
    }

    private void sendList() {
        send("games list", rows());
    }

    /** Sends an event to every connected player, for what only the real server decides. */
    public void send(String event, Object data) {
        server.getBroadcastOperations().sendEvent(event, data);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /** Answers the two plain HTTP requests; everything else goes on to socket.io. */
    private class PlainHttp extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            String path = msg instanceof FullHttpRequest ? new QueryStringDecoder(((FullHttpRequest) msg).uri()).path() : "";
            String answer;
            if (path.equals("/truchetserver.xml")) {
                answer = configReply;
            } else if (path.equals("/login")) {
                String body = ((FullHttpRequest) msg).content().toString(StandardCharsets.UTF_8);
                List<String> username = new QueryStringDecoder(body, false).parameters().get("username");
                String token = UUID.randomUUID().toString();
                synchronized (StandInGameServer.this) {
                    names.put(token, username == null ? "" : username.get(0));
                }
                answer = "{\"token\":\"" + token + "\"}";
            } else {
                ctx.fireChannelRead(msg);
                return;
            }
            ((FullHttpRequest) msg).release();
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                    Unpooled.copiedBuffer(answer, StandardCharsets.UTF_8));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/plain; charset=UTF-8");
            response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /** Runs the stand-in alone until it is stopped. */
    public static void main(String[] args) throws InterruptedException {
        new StandInGameServer().start();
        System.out.println("Stand-in game server on 127.0.0.1:80");
        Thread.currentThread().join();
    }
}
