// Stands in for the loader's Mixin bootstrap service: names the host's IMixinService; nothing else to prepare.
package host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinHostBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "SableDrydockHost"; }
    @Override public String getServiceClassName() { return MixinHost.class.getName(); }
    @Override public void bootstrap() { }
}
