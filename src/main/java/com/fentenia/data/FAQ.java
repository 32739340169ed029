package com.fentenia.data;

import java.io.Serializable;

/**
 * A question and its answer, optionally made from a ticket. A new FAQ is visible until set otherwise.
 */
public class FAQ implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = -1;
	private String question;
	private String answer;
	private Ticket ticket;
	private boolean visible = true;

	public FAQ() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public Ticket getTicket() {
		return ticket;
	}

	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
