/*
 * Stand-in for the host platform's operation result: the records that went through, the messages
 * of those that did not, and the bill numbers a plug-in set.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {

    /** One message about one record. */
    public record Message(Object pkValue, String text, ErrorLevel level) {
    }

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private boolean success = true;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void addMessage(Object pkValue, String text, ErrorLevel level) {
        messages.add(new Message(pkValue, text, level));
        success = false;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }
}
