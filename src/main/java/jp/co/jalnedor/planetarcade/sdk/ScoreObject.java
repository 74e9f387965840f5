/*
 * Holds the arguments of one score submission, namely client id, main and sub score, entry level
 * and result callback, so the helper can replay the call after a rebind. The fields are plain and
 * mutable through getters and setters, and none of them is checked.
 */
package jp.co.jalnedor.planetarcade.sdk;

public class ScoreObject {
	private String clientId;
	private int mainScore;
	private int subScore;
	private int entryLevel;
	/**
	 * May be null; the helper checks it before each call.
	 */
	private OnScoreCallback scoreCallback;
	
	public ScoreObject(String clientId, int mainScore, int subScore, int entryLevel, OnScoreCallback scoreCallback) {
		super();
		this.clientId = clientId;
		this.mainScore = mainScore;
		this.subScore = subScore;
		this.entryLevel = entryLevel;
		this.scoreCallback = scoreCallback;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public int getMainScore() {
		return mainScore;
	}
	public void setMainScore(int mainScore) {
		this.mainScore = mainScore;
	}
	public int getSubScore() {
		return subScore;
	}
	public void setSubScore(int subScore) {
		this.subScore = subScore;
	}
	public int getEntryLevel() {
		return entryLevel;
	}
	public void setEntryLevel(int entryLevel) {
		this.entryLevel = entryLevel;
	}
	public OnScoreCallback getScoreCallback() {
		return scoreCallback;
	}
	public void setScoreCallback(OnScoreCallback scoreCallback) {
		this.scoreCallback = scoreCallback;
	}
	
}
