/**
 * Adds four interpreter primitives that expose the canvas's Mesh: a connection test, sending a
 * broadcast, sending a sensor update, and reading the last value received for a sensor.
 */
public class MeshPrims extends Primitives {
    /**
     * Pairs of name and argument count; a pair's position gives its dispatch number, 0 to 3.
     */
    static final String[] primlist = {
            "mesh?",
            "0",
            "meshBroadcast:",
            "1",
            "meshSensorUpdate:",
            "2",
            "meshSensor",
            "1",
    };
    @Override
    public String[] primlist() {
        return primlist;
    }
    @Override
    public Object dispatch(int prim, Object[] params, LContext ctx) {
        switch(prim) {
            case 0:
                return (ctx.canvas.mesh != null && ctx.canvas.mesh.isConnected());
            case 1:
                if(ctx.canvas.mesh != null && ctx.canvas.mesh.isConnected())
                    ctx.canvas.mesh.broadcast(params[0].toString());
                break;
            case 2:
                if(ctx.canvas.mesh != null && ctx.canvas.mesh.isConnected())
                    ctx.canvas.mesh.sensorupdate(params[0].toString(), params[1].toString());
                break;
            case 3:
                if(ctx.canvas.mesh != null && ctx.canvas.mesh.isConnected()) {
                    Object val = ((MeshScratchApplet.DefaultMeshListener)ctx.canvas.mesh.getListener()).sensors.get(params[0]+"");
                    // An unknown sensor or no connection yields 0.
                    return val != null ? (val + "") : 0;
                } else return 0;
        }
        // The two send commands return null.
        return null;
    }
}
