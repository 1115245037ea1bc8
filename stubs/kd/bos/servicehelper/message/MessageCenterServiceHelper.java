/*
 * Stand-in for the host platform's message centre: each message is recorded in the store
 * (entity msg_message) and printed.
 */
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.DataStore;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static void sendMessage(Collection<Long> receivers, String title, String content) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("receivers", new ArrayList<>(receivers));
        message.put("title", title);
        message.put("content", content);
        DataStore.get().put("msg_message", message);
        System.out.println("MESSAGE to " + receivers + ": " + title + " | " + content);
    }
}
