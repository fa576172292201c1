/*
 * Carries a profile to create together with request metadata: a request id, creation and update
 * times, and the creator and updater. All profile fields come from the inherited Profile class,
 * and the setters do no checks.
 */
package ai.elvebex.dedupe.core.engine.create.request;

import ai.elvebex.dedupe.core.read.response.Profile;

/* A golden profile to create, with who and when. */

public class RequestClass extends Profile
{
	private String requestId;
	/**
	 * Times are plain longs with no unit fixed here, and an unset one reads as 0.
	 */
	private long createdAt;
	private long updatedAt;
	private String createdBy;
	private String updatedBy;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}
}
