package app.continuation;

public final class FirstStepContinuation extends b3.c_2 {
    public Object result;
    public x3.d_2 ref;
    public int state;
    public final StateStore store;

    public FirstStepContinuation(StateStore store, b3.c_2 completion) {
        super(completion);
        this.store = store;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        // Sets the sign bit of state and re-enters firstStep with this same object, not a new one.
        this.state |= Integer.MIN_VALUE;
        return StateStore.firstStep(this.store, this);
    }
}
