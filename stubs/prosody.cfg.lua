-- Stand-in XMPP server for runs and tests: Debian's prosody on 127.0.0.1:5222, started by stubs/start.
-- Users live on chatservice.example (named by their userNo), the butler on im.example.
-- No TLS; PLAIN is allowed on the plaintext link. Accounts are kept by prosody under /tmp/ok-servers/prosody.

run_as_root = true
data_path = "/tmp/ok-servers/prosody"
pidfile = "/tmp/ok-servers/prosody.pid"
log = { info = "/tmp/ok-servers/prosody.log" }
certificates = "/tmp/ok-servers/prosody"

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
authentication = "internal_plain"
storage = "internal"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "carbons"; "offline"; "ping"; "posix";
}
modules_disabled = { "s2s"; "tls" }

VirtualHost "chatservice.example"
VirtualHost "im.example"
