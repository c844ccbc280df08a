#!/bin/bash
# The local remote machine: makes this machine the remote machine that jobs run on, reached with
# the real ssh on 127.0.0.1. Run it as root; running it again does no harm. It installs
# openssh-server, expect and tcsh if missing; creates the user REMOTE_USER (default "collab")
# with the login shell tcsh, the password REMOTE_PASSWORD (default "collab") and an authorized
# key, whose private half is ~REMOTE_USER/.ssh/id_ed25519; starts sshd on 127.0.0.1 unless it
# runs; puts this folder (the stand-ins qsub, namd2, plate, primes) on that user's path; and
# links /usr/local/bin/ssh, where the monitor's ssh classes run ssh, to Debian's ssh.
set -e
user=${REMOTE_USER:-collab}
password=${REMOTE_PASSWORD:-collab}
stubs=$(cd "$(dirname "$0")" && pwd)

if [ ! -x /usr/sbin/sshd ] || ! command -v expect >/dev/null || ! command -v tcsh >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server openssh-client expect tcsh >/dev/null
fi

id "$user" >/dev/null 2>&1 || useradd -m -s "$(command -v tcsh)" "$user"
echo "$user:$password" | chpasswd
home=$(getent passwd "$user" | cut -d: -f6)
mkdir -p "$home/.ssh"
[ -f "$home/.ssh/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$home/.ssh/id_ed25519"
cp "$home/.ssh/id_ed25519.pub" "$home/.ssh/authorized_keys"

# the user reaches the stand-ins where they are, or a copy where it can't
dir=$stubs
if ! su -s /bin/sh "$user" -c "test -x '$stubs/qsub'"; then
  dir=/usr/local/lib/collab-stubs
  rm -rf "$dir" && cp -r "$stubs" "$dir" && chmod -R a+rX "$dir"
fi
echo "set path = ( $dir \$path )" > "$home/.cshrc"
chown -R "$user:" "$home/.ssh" "$home/.cshrc"
chmod 700 "$home/.ssh"

ssh-keygen -A >/dev/null
mkdir -p /run/sshd
if ! (exec 3<>/dev/tcp/127.0.0.1/22) 2>/dev/null; then
  /usr/sbin/sshd -o ListenAddress=127.0.0.1
  sleep 1
fi
ssh-keyscan -t ed25519 localhost 127.0.0.1 2>/dev/null > /etc/ssh/ssh_known_hosts
ln -sf /usr/bin/ssh /usr/local/bin/ssh
echo "remote machine ready: $user@localhost, key $home/.ssh/id_ed25519, stand-ins in $dir"
