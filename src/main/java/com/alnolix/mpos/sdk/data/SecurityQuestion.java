package com.alnolix.mpos.sdk.data;

/**
 * Class representing a User's Security Question
 */
public class SecurityQuestion {

    public final Integer questionId;
    /**
     * Unlike the other fields this is not final, because the two-argument constructor leaves it
     * null and it can be filled in later.
     */
    public String question;
    public final String answer;

    /**
     * Class representing a User's Security Question
     *
     * @param questionId The Question Id to be used when resetting a User's password
     * @param answer The User's Security Answer
     */
    public SecurityQuestion(Integer questionId, String answer) {
        // The question text stays null here. Only the id and the answer are set.
        this.questionId = questionId;
        this.answer = answer;
    }

    /**
     * Class representing a User's Security Question
     *
     * @param questionId The Question Id to be used when resetting a User's password
     * @param question The User's Security Question
     * @param answer The User's Security Answer
     */
    public SecurityQuestion(Integer questionId, String question, String answer) {
        this.questionId = questionId;
        this.question = question;
        this.answer = answer;
    }

    /**
     * Method that contains String representing the User's Security Answer associated with the Security Question
     *
     * @return String representing the User's Security Answer associated with the Security Question
     */
    public String getAnswer() {
        return answer;
    }

    /**
     * Method that contains String representing the User's Security Question
     *
     * @return String representing the User's Security Question
     */
    public String getQuestion() {
        return question;
    }

    /**
     * Method that contains Integer representing the Question Id to be used when resetting a User's password
     *
     * @return Integer representing the Question Id to be used when resetting a User's password
     */
    public int getQuestionId() {
        // questionId is unboxed to int, so a null id throws NullPointerException here.
        return questionId;
    }

    @Override
    public String toString() {
        return "SecurityQuestion{" +
                "questionId=" + questionId +
                ", question='" + question + '\'' +
                ", answer='" + answer + '\'' +
                '}';
    }
}
