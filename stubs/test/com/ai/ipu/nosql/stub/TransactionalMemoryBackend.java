package com.ai.ipu.nosql.stub;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 替身：测试与示例用的MongoDB替身（mongo-java-server内存后端的子类），只补上事务：
 * isMaster/hello应答带logicalSessionTimeoutMinutes以便驱动开启会话；
 * 事务内（autocommit: false）的insert/update/delete按会话（lsid）依次暂存，
 * commitTransaction时交给内存后端执行，abortTransaction时丢弃；其余命令原样交给内存后端。
 */
public class TransactionalMemoryBackend extends MemoryBackend {

    private final Map<Object, List<Object[]>> pendingWrites = new HashMap<>();

    @Override
    public synchronized Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        Object session = query.get("lsid");
        switch (command.toLowerCase()) {
            case "ismaster":
            case "hello":
                return super.handleCommand(channel, databaseName, command, query)
                    .append("logicalSessionTimeoutMinutes", 30);
            case "insert":
            case "update":
            case "delete":
                if (!Boolean.FALSE.equals(query.get("autocommit"))) {
                    break;
                }
                pendingWrites.computeIfAbsent(session, key -> new ArrayList<>())
                    .add(new Object[] {databaseName, command, query});
                // Writes inside a transaction get n: 0 and stay unseen by reads in that same
                // transaction until commit, unlike MongoDB, which reports the real count and shows
                // a transaction its own writes.
                return new Document("n", 0).append("ok", 1.0);
            case "committransaction":
                for (Object[] write : pendingWrites.getOrDefault(session, new ArrayList<>())) {
                    super.handleCommand(channel, (String) write[0], (String) write[1], (Document) write[2]);
                }
                // fall through: 提交后与回滚一样清空暂存
            case "aborttransaction":
                pendingWrites.remove(session);
                return new Document("ok", 1.0);
            default:
        }
        return super.handleCommand(channel, databaseName, command, query);
    }
}
