/*
 * An IOException that also carries an HTTP status code.
 */
package com.zalrovo.callbunny

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
