/*
 * Body of a prompt call through the open API.
 */
package kd.bos.ext.ai.gai.vo;

import java.util.List;
import java.util.Map;

/**
 * Plain request bean: reference-typed properties default to null and stream to false when the body
 * leaves them out.
 */
public class PromptCallVO {

    private String promptNumber;

    /**
     * Primitive, so an absent value reads as false.
     */
    private boolean stream;

    private String input;

    private Map<String, Object> varParams;

    private List<Long> repoIds;

    /**
     * Boxed, so an absent value stays null rather than 0, unlike stream.
     */
    private Integer useKnowledgeTopK;

    public String getPromptNumber() {
        return promptNumber;
    }

    public void setPromptNumber(String promptNumber) {
        this.promptNumber = promptNumber;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public Map<String, Object> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public Integer getUseKnowledgeTopK() {
        return useKnowledgeTopK;
    }

    public void setUseKnowledgeTopK(Integer useKnowledgeTopK) {
        this.useKnowledgeTopK = useKnowledgeTopK;
    }
}
