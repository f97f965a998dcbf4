package app.motion;

/** A transition between two states that reports its progress to listeners. */
public class TransitionController {

    public interface ProgressListener {
        void onTransitionProgress(TransitionController controller, int startId, int endId, float progress);

        void onStateChanged(TransitionController controller, int startId, int endId);
    }
}
