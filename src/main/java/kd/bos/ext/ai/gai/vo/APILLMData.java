/*
 * One result the prompt service leaves in GaiCache for an open API task: a piece of a streamed
 * answer, or the whole answer of a blocking call.
 */
package kd.bos.ext.ai.gai.vo;

public class APILLMData {

    private String taskId;

    private String llmValue;

    private boolean stream;

    private boolean end;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getLlmValue() {
        return llmValue;
    }

    public void setLlmValue(String llmValue) {
        this.llmValue = llmValue;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
