/**
 * Callbacks for a step's lifecycle: start, successful finish, or failure with its exception.
 */
interface StepListener {

  void onStart();

  void onFinish();

  void onError(Exception error);
}
