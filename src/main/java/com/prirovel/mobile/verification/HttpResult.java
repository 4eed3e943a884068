/*
 * Immutable holder for an HTTP response's status code, body text and reason phrase, with a summary
 * computed once and used as its string form.
 */
package com.prirovel.mobile.verification;

class HttpResult {
	final int			statusCode;
	final String		entityString;
	final String		reasonPhrase;
	final String		summary;

	HttpResult(int statusCode, String entityString, String reasonPhrase)
	{
		this.statusCode = statusCode;
		this.entityString = entityString;
		this.reasonPhrase = reasonPhrase;

		// The summary leaves out the reason phrase, so toString shows only the code and the body.
		summary = "httpStatusCode: " + this.statusCode + "\n"
				+ "httpEntityString: " + this.entityString + "\n";
	}

	@Override
	public String toString() {
		return summary;
	}
}
