/**
 * Callbacks for an operation's start, its finish, and its failure with the causing exception.
 */
interface ResultListener {

	void onStart();

	void onFinish();

	void onFailure(Exception ex);
}
