// Stand-in: the connection to the vendor's cloud gateway goes through the NMSP client SDK, which is
// not in the tree and cannot be had. The transaction queue is the toolkit's own (CloudServicesBase);
// every command is refused through the resource listener's PDXCreateCommandFailed, so each
// transaction ends with a connection error.
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.nmsp.client.sdk.components.resource.nmas.NMASResourceListener;

class CloudServicesImpl extends CloudServicesBase {
    static final short GATEWAY_NOT_AVAILABLE = 1;

    private final NMTContext _context;
    private final CloudServicesConfig _config;
    private final AccountManager _accountManager = new AccountManager();

    CloudServicesImpl(NMTContext context, CloudServicesConfig config) {
        super(null);
        _context = context;
        _config = config;
    }

    @Override
    protected boolean canStartTransaction() {
        return true;
    }

    @Override
    protected CommandContext createCommandContext(Transaction transaction) {
        return new CommandContextImpl(this, null, _config, transaction);
    }

    @Override
    public NMTContext getContext() {
        return _context;
    }

    @Override
    public String getSessionID() {
        return null;
    }

    @Override
    public AccountManager getAccountManager() {
        return _accountManager;
    }

    @Override
    Object acquireNmspResource(ASSession session, Object resourceListener) {
        // The nmsp.client2 listener extends this one.
        if (resourceListener instanceof NMASResourceListener) {
            ((NMASResourceListener) resourceListener).PDXCreateCommandFailed(GATEWAY_NOT_AVAILABLE);
        }
        return null;
    }

    @Override
    void releaseNmspResource() {
    }
}
