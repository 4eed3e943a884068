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

		String str1 = "httpStatusCode: " + this.statusCode + "\n";
		String str2 = "httpEntityString: " + this.entityString + "\n";
		summary = str1 + str2;
	}

	@Override
	public String toString() {
		return summary;
	}
}
