/*
 * Holds a reply as plain data: an int status, five boolean flags, a comment string, and lists of
 * question and answer entries. QuestionBean has a name and a type, and AnswerBean adds a TTL and a
 * data string. Only getters and setters are shown, so filling and reading these objects is left
 * entirely to callers.
 */
package com.evrirel.stroe.model;

import java.io.Serializable;
import java.util.List;

public class GDNS_Root implements Serializable{

    /**
     * Starts at -1, so an object whose status was never set can be told apart from one set to 0.
     */
    private int Status = -1;
    /**
     * Field names keep their exact capitalisation; a mapper that binds by field name needs keys
     * spelled exactly Status, TC, Answer and so on.
     */
    private boolean TC;
    private boolean RD;
    private boolean RA;
    private boolean AD;
    private boolean CD;
    private String Comment;
    /**
     * Both lists stay null until set, and the getters return them as stored, with no empty-list
     * default.
     */
    private List<QuestionBean> Question;
    private List<AnswerBean> Answer;

    public int getStatus() {
        return Status;
    }

    public boolean isTC() {
        return TC;
    }

    public boolean isRD() {
        return RD;
    }

    public boolean isRA() {
        return RA;
    }

    public boolean isAD() {
        return AD;
    }

    public boolean isCD() {
        return CD;
    }

    public String getComment() {
        return Comment;
    }

    public List<QuestionBean> getQuestion() {
        return Question;
    }

    public List<AnswerBean> getAnswer() {
        return Answer;
    }

    public void setStatus(int Status) {
        this.Status = Status;
    }

    public void setTC(boolean TC) {
        this.TC = TC;
    }

    public void setRD(boolean RD) {
        this.RD = RD;
    }

    public void setRA(boolean RA) {
        this.RA = RA;
    }

    public void setAD(boolean AD) {
        this.AD = AD;
    }

    public void setCD(boolean CD) {
        this.CD = CD;
    }

    public void setComment(String Comment) {
        this.Comment = Comment;
    }

    public void setQuestion(List<QuestionBean> Question) {
        this.Question = Question;
    }

    public void setAnswer(List<AnswerBean> Answer) {
        this.Answer = Answer;
    }

    /**
     * Static nested, so entries can be created without an outer instance; Serializable so entries
     * inside the lists can be serialized along with the outer object.
     */
    public static class QuestionBean implements Serializable {

        private String name;
        private int type;

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Same shape as QuestionBean, plus TTL as an int and data kept as a raw string.
     */
    public static class AnswerBean implements Serializable {

        private String name;
        private int type;
        private int TTL;
        private String data;

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public int getTTL() {
            return TTL;
        }

        public String getData() {
            return data;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setTTL(int TTL) {
            this.TTL = TTL;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
