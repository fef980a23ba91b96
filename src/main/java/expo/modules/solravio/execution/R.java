package expo.modules.solravio.execution;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_agent_execution = 0x7f0800a2;

        private drawable() {}
    }
}
