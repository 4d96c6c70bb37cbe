// Stand-in for Expo activity results: no screen, the host answers (default OK).
package expo.modules.kotlin.activityresult

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Unlike Expo, launching starts no activity here: the caller's answer function supplies the result
 * code and intent, by default OK with the request intent unchanged.
 */
interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I, O>(val launch: suspend (I) -> O)

class AppContextActivityResultCaller(val context: Context, val answer: (Intent) -> Pair<Int, Intent?> = { Activity.RESULT_OK to it }) {
  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher { input: I ->
      val (resultCode, intent) = answer(contract.createIntent(context, input))
      contract.parseResult(input, resultCode, intent)
    }
}
