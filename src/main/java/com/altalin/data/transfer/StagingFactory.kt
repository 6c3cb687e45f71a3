/*
 * Creates new Stage instances; creating one may throw FileNotFoundException.
 */
package com.altalin.data.transfer

import java.io.FileNotFoundException

interface StagingFactory {
	@Throws(FileNotFoundException::class)
	fun newStage(): Stage
}
